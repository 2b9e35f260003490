package com.soltevo.common.xml;

import javax.xml.transform.TransformerFactory;

public class JaxpContext {

	/**
	 * Transform has no fields, so this one instance serves every caller; only the factories it
	 * hands out are new.
	 */
	private static final Transform TRANSFORM = new Transform();

	private JaxpContext() {
		// Utility class
	}

	/**
	 * Obtain the context of the javax.xml.transform API.
	 * 
	 * @return transform context
	 */
	public static Transform transform() {
		return TRANSFORM;
	}

	public static class Transform {

		/**
		 * Private so that TRANSFORM is the only instance.
		 */
		private Transform() {
		}

		/**
		 * Create a new TransformerFactory. A TransformerFactory is not safe to
		 * share between threads, so every call returns a fresh instance that
		 * belongs to the calling thread.
		 * 
		 * @return new {@link TransformerFactory}
		 * @throws javax.xml.transform.TransformerFactoryConfigurationError
		 *             if no factory implementation can be created
		 */
		public TransformerFactory transformerFactory() {
			// Uses the standard JAXP lookup, so the implementation returned depends on system
			// properties and the classpath.
			return TransformerFactory.newInstance();
		}
	}
}
