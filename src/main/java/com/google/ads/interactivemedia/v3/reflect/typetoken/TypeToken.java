/*
 * Captures a generic Java type at runtime, either from the type argument of an anonymous subclass
 * or from a supplied Type. Both paths store the canonical type, its raw class and a precomputed
 * hash. Equality compares canonical types with Types.equal, so tokens built either way match for
 * the same type.
 */
package com.google.ads.interactivemedia.v3.reflect.typetoken;

import com.google.ads.interactivemedia.v3.reflect.util.Preconditions;
import com.google.ads.interactivemedia.v3.reflect.util.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
	final Type type;
	final Class<? super T> rawType;
	final int typeHash;

	protected TypeToken() {
		// For e.g. new TypeToken<List<String>>() {}, getClass() is the anonymous subclass, whose
		// superclass argument is List<String>.
		this.type = getSuperclassTypeArgument(this.getClass());
		this.rawType = (Class<? super T>) Types.getRawType(this.type);
		this.typeHash = this.type.hashCode();
	}

	TypeToken(Type type) {
		// Canonicalizing makes equal types from different Type implementations compare and hash
		// alike.
		this.type = Types.canonicalize(Preconditions.checkNotNull(type));
		this.rawType = (Class<? super T>) Types.getRawType(this.type);
		this.typeHash = this.type.hashCode();
	}

	public static TypeToken<?> get(Type type) {
		return new TypeToken(type);
	}

	// Reads the first type argument of the subclass's generic superclass.
	static Type getSuperclassTypeArgument(Class<?> subclass) {
		Type superclass = subclass.getGenericSuperclass();
		// A subclass extending raw TypeToken has a plain Class superclass with no argument to
		// read, so construction fails.
		if(superclass instanceof Class) {
			throw new RuntimeException("Missing type parameter.");
		} else {
			ParameterizedType parameterized = (ParameterizedType)superclass;
			// Index 0 suffices because TypeToken has one type parameter; only the immediate
			// superclass is inspected.
			return Types.canonicalize(parameterized.getActualTypeArguments()[0]);
		}
	}

	public static <T> TypeToken<T> fromClass(Class<T> type) {
		return new TypeToken(type);
	}

	public final Class<? super T> getRawType() {
		return this.rawType;
	}

	public final Type getType() {
		return this.type;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof TypeToken && Types.equal(this.type, ((TypeToken)o).type);
	}

	@Override
	public final int hashCode() {
		return this.typeHash;
	}

	@Override
	public final String toString() {
		return Types.typeToString(this.type);
	}
}
