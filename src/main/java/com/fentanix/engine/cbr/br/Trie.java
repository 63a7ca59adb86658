package com.fentanix.engine.cbr.br;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A byte trie of magic number signatures, keyed by their signature bytes, for
 * matching the leading bytes of content against all known signatures at once.
 */
public class Trie {

	/** One node per byte of a key; the words ending here are kept on the node. */
	private static class Node {
		Map<Byte, Node> children = new HashMap<Byte, Node>();
		List<MagicNumber> words = new ArrayList<MagicNumber>(1);
	}

	private Node root = new Node();

	/** The length of the longest signature added. */
	private int maxWordLength = 0;

	/**
	 * Adds a signature under its signature bytes.
	 */
	public void add(MagicNumber magicNumber) {
		byte[] key = magicNumber.getSignature();
		Node node = root;
		for (int i = 0; i < key.length; i++) {
			Node next = node.children.get(key[i]);
			if (next == null) {
				next = new Node();
				node.children.put(key[i], next);
			}
			node = next;
		}
		node.words.add(magicNumber);
		maxWordLength = Math.max(maxWordLength, key.length);
	}

	/**
	 * @return the length of the longest signature, 0 for an empty trie
	 */
	public int getMaxWordLength() {
		return maxWordLength;
	}

	/**
	 * Returns the signatures that begin with the given bytes, the shortest first;
	 * a signature equal to the bytes is among them.
	 *
	 * @param prefix the leading bytes
	 * @return the signatures, empty if none begins with the bytes
	 */
	public List<MagicNumber> getWords(byte[] prefix) {
		List<MagicNumber> result = new ArrayList<MagicNumber>();
		Node node = root;
		for (int i = 0; i < prefix.length && node != null; i++) {
			node = node.children.get(prefix[i]);
		}
		if (node != null) {
			collect(node, result);
		}
		return result;
	}

	private static void collect(Node node, List<MagicNumber> result) {
		List<Node> level = new ArrayList<Node>();
		level.add(node);
		// breadth first, so shorter signatures come before longer ones
		while (!level.isEmpty()) {
			List<Node> next = new ArrayList<Node>();
			for (Node n : level) {
				result.addAll(n.words);
				next.addAll(n.children.values());
			}
			level = next;
		}
	}
}
