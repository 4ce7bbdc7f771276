package com.elvator.dmbook.bean;

/**
 * Same paging record as the post package's.
 */
public class Pagination extends com.elvator.book.post.Pagination {
}
