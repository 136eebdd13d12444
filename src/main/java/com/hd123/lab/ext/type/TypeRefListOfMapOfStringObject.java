/*
 * Jackson type token for a JSON array read as a List of plain Objects.
 */
package com.hd123.lab.ext.type;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class TypeRefListOfMapOfStringObject extends TypeReference<List<Object>> {

}
