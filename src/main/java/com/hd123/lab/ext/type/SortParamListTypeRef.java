/*
 * Jackson type token for reading a JSON array as a List of SortParam.
 */
package com.hd123.lab.ext.type;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class SortParamListTypeRef extends TypeReference<List<SortParam>> {}
