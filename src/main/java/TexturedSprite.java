/*
 * Draws one textured point sprite through Graphics3D, Effect3D and FigureLayout objects shared
 * with Sprite. The constructor fills size, angle and texture rectangle; renderAt writes the
 * one-vertex position, sets the last flag slot and issues a single renderPrimitives call.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

class TexturedSprite {
	private Texture texture;

	int[] vertexCoords = new int[3];

	int[] normals = new int[1];

	// width, height, angle, texture rectangle and flags of the point sprite
	int[] textureCoords = new int[8];

	int[] colors = new int[1];

	/**
	 * These are read once at class initialization, so later reassignment of Sprite's fields does
	 * not reach them.
	 */
	static Graphics3D texSpriteGfx = Sprite.graphics;
	static Effect3D texSpriteEfx = Sprite.effect;
	static FigureLayout texSpriteLayout = Sprite.layout;

	TexturedSprite(int width, int height, int angle, Texture spriteTexture, int left, int top, int right, int bottom) {
		textureCoords[0] = width;
		textureCoords[1] = height;
		textureCoords[2] = angle;
		textureCoords[3] = left;
		textureCoords[4] = top;
		textureCoords[5] = right;
		textureCoords[6] = bottom;
		texture = spriteTexture;
	}

	final void render(AffineTrans trans, Vector3D pos, boolean facing) {
		renderAt(trans, pos.x, pos.y, pos.z, facing);
	}

	final void renderAt(AffineTrans trans, int x, int y, int z, boolean facing) {
		vertexCoords[0] = x;
		vertexCoords[1] = y;
		vertexCoords[2] = z;
		// Rewritten on every call, so one sprite can be drawn either way within a frame.
		textureCoords[7] = facing ? 0 : 2;
		texSpriteLayout.setAffineTrans(trans);
		texSpriteGfx.renderPrimitives(texture, 0, 0, texSpriteLayout, texSpriteEfx, 83898384, 1, vertexCoords, normals, textureCoords, colors);
	}

}
