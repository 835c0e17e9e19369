/*
 * Builds one libGDX material per block type except AIR and files it into an opaque or a
 * transparent map, chosen by the type's visual kind. The renderer gets the material from
 * material() and picks the draw pass with isTransparentPass(). refresh() reloads a custom type's
 * texture and rebuilds its entry.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.world.BlockType;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.Disposable;

import java.util.EnumMap;

/**
 * Cached libGDX {@link Material}s per {@link BlockType}, routed to the
 * opaque or transparent pipeline pass based on the type's {@link BlockType.Visual}.
 */
public final class BlockMaterials implements Disposable {
    private final EnumMap<BlockType, Material> opaque = new EnumMap<>(BlockType.class);
    private final EnumMap<BlockType, Material> transparent = new EnumMap<>(BlockType.class);
    private final BlockTextures textures;

    public BlockMaterials(BlockTextures textures) {
        this.textures = textures;
        for (BlockType t : BlockType.VALUES) {
            if (t == BlockType.AIR) continue;
            put(t);
        }
    }

    private void put(BlockType t) {
        Material m = build(t);
        // Removing from both maps first keeps a type in exactly one map, even if its visual kind
        // changed since the last build.
        opaque.remove(t);
        transparent.remove(t);
        switch (t.visual) {
            // Cutout and additive types are drawn in the transparent pass along with translucent
            // ones.
            case TRANSPARENT, CUTOUT, ADDITIVE -> transparent.put(t, m);
            default -> opaque.put(t, m);
        }
    }

    /** Rebuild material for a custom block after texture bytes change. */
    public void refresh(BlockType t) {
        textures.refreshCustom(t);
        put(t);
    }

    private Material build(BlockType t) {
        Material m = new Material("mat-" + t.id);
        m.set(TextureAttribute.createDiffuse(textures.get(t)));
        if (t.visual == BlockType.Visual.TRANSPARENT) {
            BlendingAttribute b = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
                    t == BlockType.WATER ? 0.7f : (t.isCustom() ? 0.65f : 0.85f));
            m.set(b);
        } else if (t.visual == BlockType.Visual.CUTOUT) {
            BlendingAttribute b = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f);
            m.set(b);
            // Fragments with alpha below 0.40 are discarded, which gives hard edges while the
            // remaining pixels are drawn fully opaque.
            m.set(FloatAttribute.createAlphaTest(0.40f));
        } else if (t.visual == BlockType.Visual.ADDITIVE) {
            // Source-alpha-plus-one blending adds the texture colour onto what lies behind it, so
            // the result only gets brighter.
            BlendingAttribute b = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE, 0.9f);
            m.set(b);
        }
        if (t.emissive && t.isCustom()) {
            // Custom emissive blocks always get the same fixed grey glow, whatever their texture
            // is.
            m.set(ColorAttribute.createEmissive(0.45f, 0.45f, 0.45f, 1f));
        } else if (t.emissive) {
            Color tint = BlockTextures.tint(t);
            float s = 2.0f;
            switch (t) {
                case TORCH, BRIGHT_LIGHT -> s = 2.0f;
                case LAMP -> s = 1.80f;
                case GLOWROCK -> s = 1.50f;
                case TORCH_BLOCK -> s = 0.55f;
                case REDSTONE_TORCH -> s = 1.40f;
                default -> s = 1.65f;
            }
            // The glow is the type's tint scaled per type; a tint channel of 0.5 on LAMP gives
            // 0.9. Values above 1 are not clamped here.
            m.set(ColorAttribute.createEmissive(tint.r * s, tint.g * s, tint.b * s, 1f));
        }
        m.set(IntAttribute.createCullFace(GL20.GL_BACK));
        return m;
    }

    public Material material(BlockType t) {
        Material m = opaque.get(t);
        // The opaque map is checked first; a type found in neither map, such as AIR, gives null.
        if (m != null) return m;
        return transparent.get(t);
    }

    public boolean isTransparentPass(BlockType t) { return transparent.containsKey(t); }

    @Override public void dispose() {
        // Only empties the maps; the textures come from the BlockTextures passed to the
        // constructor.
        opaque.clear();
        transparent.clear();
    }
}
