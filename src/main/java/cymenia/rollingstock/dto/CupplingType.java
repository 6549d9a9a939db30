package cymenia.rollingstock.dto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cymenia.common.IdObject;

public class CupplingType extends IdObject {

	/**
	 * Create a new coupling type and add it to its list of compatible
	 * types.
	 * 
	 * @param id
	 */
	public CupplingType(Integer id) {
		this.id = id;
		addCompitableType(this);
	}

	public void addCompitableType(CupplingType type) {
		compatibleTypes.put(type.getId(), type);
	}

	public void removeCompitableType(CupplingType type) {
		compatibleTypes.remove(type.getId());
	}

	/**
	 * This method returns an unmodifiable list to avoid inadvertent changes
	 * to the list.
	 * @return
	 */
	public Collection<CupplingType> getComitableTypes() {
		return Collections.unmodifiableCollection(compatibleTypes.values());
	}
	
	public boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}	

	public boolean isCompitable(CupplingType type) {
		if (type == null) {
			// This case is covered by the flag isOptional
			return isOptional;
		} 
		
		if (compatibleTypes.containsKey(type.getId()) 
			&& type.compatibleTypes.containsKey(getId())) {
			return true;
		}
		
		return false;
	}
	
	private boolean isOptional = true;
	
	private Map<Integer, CupplingType> compatibleTypes = new HashMap<Integer, CupplingType>();

	private static final long serialVersionUID = 1L;
}
