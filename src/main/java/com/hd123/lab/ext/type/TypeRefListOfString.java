/*
 * Jackson type token for a JSON array of strings, used by QdHelper for range bounds.
 */
package com.hd123.lab.ext.type;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class TypeRefListOfString extends TypeReference<List<String>> {

}
