/*
 * Jackson type token for reading a JSON object as a Map of String to Object.
 */
package com.hd123.lab.ext.type;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class TypeRefMapOfStringObject extends TypeReference<Map<String, Object>> {

}
