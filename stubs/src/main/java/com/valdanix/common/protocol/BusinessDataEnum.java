package com.valdanix.common.protocol;

/**
 * Stand-in for the maker's protocol library: the kinds of business data a message may be tagged
 * with. The clients here tag none.
 */
public enum BusinessDataEnum {
}
