package cymenia.common;

import java.io.Serializable;

/**
 * base of every object stored in the services: holds the persistent id
 */
public abstract class IdObject implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Integer id;

	public Integer getId() {
		return id;
	}

	public void setPersistedId(Integer id) {
		this.id = id;
	}

}
