/*
 * Fixed-size room of 50 tables, all created up front. Each table's position in the list equals its
 * own id.
 */
package com.welvotro.cchessonline.model;

import java.util.Vector;

public class Room {
	private static final int NUM_TABLES = 50;
	
	private int id = -1;
	private Vector<Table> tables = new Vector<Table>(NUM_TABLES);

	public Room() {
		for (int i = 0; i < NUM_TABLES; i++) 
			tables.add(new Table(i));
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * The index must be within 0 to 49. Vector.get throws ArrayIndexOutOfBoundsException
	 * otherwise.
	 */
	public Table getTable(int id) {
		return tables.get(id);
	}
	
	public void setId(int value) {
		this.id = value;
	}
	
	public int size() {
		return tables.size();
	}
}
