package com.lannezo.util;

import org.castor.mapping.BindingType;
import org.exolab.castor.xml.ClassDescriptorResolverFactory;
import org.exolab.castor.xml.XMLClassDescriptorResolver;

/**
 * Holds the Castor class descriptor resolver that all unmarshallers share, so that descriptors are built once.
 */
public class CastorUtil {

	private static final CastorUtil instance = new CastorUtil();

	private final XMLClassDescriptorResolver classDescriptorResolver =
			(XMLClassDescriptorResolver) ClassDescriptorResolverFactory.createClassDescriptorResolver(BindingType.XML);

	private CastorUtil() {
	}

	public static CastorUtil getInstance() {
		return instance;
	}

	public XMLClassDescriptorResolver getClassDescriptorResolver() {
		return classDescriptorResolver;
	}
}
