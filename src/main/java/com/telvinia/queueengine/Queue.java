/*
 * Declares Queue as an empty public class with no members.
 */
package com.telvinia.queueengine;

public class Queue {
}
