/*
 * Index job item subtype declaring no members of its own.
 */
package com.fentanix.api.admin;

public interface IndexJobSingleItem extends IndexJobItem {
}
