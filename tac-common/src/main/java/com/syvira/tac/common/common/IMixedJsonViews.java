package com.syvira.tac.common.common;

/**
 * Place holder for Json Views
 * 
 */
public interface IMixedJsonViews {

}
