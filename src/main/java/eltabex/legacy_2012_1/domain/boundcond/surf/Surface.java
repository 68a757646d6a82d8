/*
 * Serializable surface that owns one TextureInfo made with it; getTextureInfo returns that same
 * instance.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.texture.TextureInfo;

/**
 * 2012.1 surface, as far as its texture.
 */
public class Surface implements Serializable {
	static final long serialVersionUID = 1L;
	private TextureInfo d_textureInfo = new TextureInfo();

	public TextureInfo getTextureInfo() {
		return d_textureInfo;
	}
}
