/*
 * Exposes one fixed set of status codes, built once with Kotlin's setOf, through a static getter
 * and a shared companion instance that forwards to it.
 */
package app.codes;

import kotlin.collections.SetsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Set;

public abstract class StatusCodes {

	public static final Companion companion = new Companion(null);

	private static final Set<Integer> codes = SetsKt.setOf(new Integer[]{7, 20});
	private static final int initState = 1;

	public static final Set<Integer> getCodes() {
		return codes;
	}

	public static final class Companion {
		// Marker overload used to create the shared instance
		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		private Companion() {}

		/**
		 * Returns the very set object the static getter returns, so both access paths share it.
		 */
		public final Set<Integer> getCodes() {
			return StatusCodes.getCodes();
		}
	}
}
