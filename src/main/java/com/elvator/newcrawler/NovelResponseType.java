package com.elvator.newcrawler;

import b.a.a.m;

import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Novel;

class NovelResponseType extends m<QueryResponse<Novel>> {
    NovelResponseType(SearchTask task) {

    }
}
