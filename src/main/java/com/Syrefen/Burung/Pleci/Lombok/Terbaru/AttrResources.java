package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * The attribute arrays that the app's own views read by index.
 */
final class AttrResources {
	private AttrResources() {}

	static final class Styleable {
		private Styleable() {}

		/** limits (0), heightRatio (1), parentId (2), widthRatio (3), as res/values/attrs.xml declares them. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
