/*
 * Holds one parsed mapping expression of the form Type, Type:feature or Type:feature=value, and
 * tests whether a UIMA annotation satisfies it. compile splits the text into up to three parts.
 * matches checks the annotation's type name, then that the type has the feature, then that the
 * feature's value as a string equals the given one. Equality and hashing rest on the full
 * expression text alone.
 */
package com.ibm.langware;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;

//mapFrom and mapTo has just the expressions of type Mapping from the syntax
//(Salary:value=140K, Salary:value, Posting)

class Mapping  { 
	private final String _expr;           // complete expression
	private final String _typeName;        // type portion of expression
	private final String _featureName;     // feature portion of expression
	private final String _featureValue;    // feature-value portion of expression


	private Mapping(String expr, String typeName, String featureName, String featureValue) { 
		assert expr!=null;
		assert typeName!=null;

		_expr = expr;
		_typeName = typeName;
		_featureName = featureName;
		_featureValue = featureValue;
	}


	public static Mapping compile(String expr) { 
		assert expr!=null;

		// Both ':' and '=' split, so "Salary:value=140K" gives three parts, while "Salary=140K"
		// gives two and is read as feature name "140K". Trailing empty parts are dropped, so
		// "Salary:" compiles like "Salary".
		String[] pieces = expr.split("[:=]");
		
		switch (pieces.length) { 
			case 1: 
				return new Mapping(expr,pieces[0],null,null);

			case 2: 
				return new Mapping(expr,pieces[0],pieces[1],null);

			case 3: 
				return new Mapping(expr,pieces[0],pieces[1],pieces[2]);

			default:
				// Four or more parts, such as "A:b=c=d", are rejected.
				throw new IllegalArgumentException(expr);
		}
	}


	public boolean matches(AnnotationFS annotation) { 
		assert annotation!=null;

		Type type = annotation.getType();
		
		String typeName = type.getName();
		// Compared with the type's full name, so a namespaced type must be written with its
		// namespace.
		if ( ! _typeName.equals(typeName)) return false; 

		if (_featureName!=null) { 
			// Looked up by base name, the part after the type name; a type lacking it never
			// matches.
			Feature feature = type.getFeatureByBaseName(_featureName);
			if (feature==null) return false;

			if (_featureValue!=null) { 
				String featureValue = annotation.getFeatureValueAsString(feature);
				if ( ! _featureValue.equals(featureValue)) return false; 
			} 
		}

		return true;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_expr == null) ? 0 : _expr.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Mapping other = (Mapping) obj;
		if (_expr == null) {
			if (other._expr != null)
				return false;
		} else if (!_expr.equals(other._expr))
			return false;
		return true;
	}



	@Override
	public String toString() { 
		return _expr;
	}



	public String getName() {
		return _typeName;
	}
 
	public String getFeature() {
		return _featureName;
	}

	public String getFeatureValue() {
		return _featureValue;
	}	
}
