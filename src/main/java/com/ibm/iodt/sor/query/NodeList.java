package com.ibm.iodt.sor.query;

/**
 * singly linked list of nodes
 */
public class NodeList {
	/**
	 * The list ends where next is null. Passing the current head as next prepends a node.
	 */
	public Node node;
	public NodeList next;

	public NodeList(Node node, NodeList next) {
		this.node = node;
		this.next = next;
	}
}
