/*
 * Fixes QueryResponse of the book-store Novel as a runtime type for fastjson.
 */
package com.elvator.newcrawler;

import com.alibaba.fastjson.TypeReference;

import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Novel;

class NovelResponseType extends TypeReference<QueryResponse<Novel>> {
}
