/*
 * A named class of trains whose only behaviour is mapping its name to a fixed priority number.
 */
package cymenia.rollingstock.dto;

import cymenia.common.IdObject;

public class TrainClass extends IdObject {

	public static TrainClass create(String name) {
		return new TrainClass(name);
	}
	
	private TrainClass(String name) {
		super();
		this.id = null;
		this.name = name;
	}

	public String getClassName() {
		return name;
	}
	
	/**
	 * The match on the name is exact and case-sensitive, and unknown names give 0. E.g. "Rz" and
	 * "NRz" both give 30, and "Lz" gives 100.
	 */
	public int getPriority() {
		int priority = 0;
		if (name.equals("FRz")) {
			priority = 10;
		} else if (name.equals("S")) {
			priority = 20;
		} else if (name.equals("NRz")) {
			priority = 30;
		} else if (name.equals("Rz")) {
			priority = 30;
		} else if (name.equals("FGz")) {
			priority = 40;
		} else if (name.equals("NGz")) {
			priority = 50;
		} else if (name.equals("Gz")) {
			priority = 50;
		} else if (name.equals("Lz")) {
			priority = 100;
		}
		return priority;
	}

	@Override
	public String toString() {
		return "TrainClass [name=" + name + "]";
	}

	private String name;

	private static final long serialVersionUID = 1L;

}
