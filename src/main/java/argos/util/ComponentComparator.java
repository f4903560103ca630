package argos.util;

import argos.metadata.ComponentMetaInfo;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator class to sort components by their service and component names
 * 
 * 
 */
public class ComponentComparator implements Comparator<ComponentMetaInfo>,
		Serializable {
	public static final long serialVersionUID = 2807813948753459L;

	@Override
	public int compare(ComponentMetaInfo a, ComponentMetaInfo b) {
		// Sorts descending by "service.component", so Z before A; swapping c1 and c2 would make it
		// ascending.
		String c1 = a.getService().getName() + "." + a.getName();
		String c2 = b.getService().getName() + "." + b.getName();
		return c2.compareTo(c1); // Inverted sequence
	}
}
