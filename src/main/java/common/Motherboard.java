package common;

public class Motherboard {
	
	/**
	 * Shared by subclasses, which reach the CPU, keyboard and clock through this field.
	 */
	public PLA pla; // the memory map of the current system
	
}
