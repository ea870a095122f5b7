package com.lannezo.util;

import org.exolab.castor.xml.XMLClassDescriptorResolver;
import org.exolab.castor.xml.XMLContext;

/**
 * Holds the Castor class descriptor resolver that all unmarshallers share, so that descriptors are built once.
 */
public class CastorUtil {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always hands out
	 * the same resolver.
	 */
	private static final CastorUtil instance = new CastorUtil();

	private final XMLClassDescriptorResolver classDescriptorResolver =
			new XMLContext().getInternalContext().getXMLClassDescriptorResolver();

	private CastorUtil() {
	}

	public static CastorUtil getInstance() {
		return instance;
	}

	public XMLClassDescriptorResolver getClassDescriptorResolver() {
		return classDescriptorResolver;
	}
}
