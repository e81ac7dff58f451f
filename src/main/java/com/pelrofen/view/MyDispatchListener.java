/*
 * A single query that a view answers to decide whether touch events reach its children.
 */
package com.pelrofen.view;

/**
 * A view that tells whether touch events go on to its children.
 */
public interface MyDispatchListener {
    boolean isDispatchEvent2Children();
}
