/*
 * Three scaling modes, each carrying a numeric id from 0 to 2.
 */
package com.obnevo.eruditeng;

public enum ScaleMode {

	Default(0),
	NoScale(1),
	Magnetic(2);
	
	public int id;
	
	ScaleMode(int id)
	{
		this.id = id;
	}
}
