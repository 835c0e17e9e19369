/*
 * Supplies libGDX's default shader with back-face culling and a light count read from the game
 * settings each time a shader is created. Unlit terrain gets no lights at all; otherwise there are
 * two directional lights plus the profile's point-light limit.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/**
 * Default shader with two directional lights and a profile-dependent number of point lights.
 * When the performance profile asks for unlit terrain, no lights are configured at all.
 */
public final class LitShaderProvider extends DefaultShaderProvider {
    private final GameSettings settings;

    public LitShaderProvider(GameSettings settings) {
        this.settings = settings;
    }

    @Override
    protected DefaultShader createShader(Renderable renderable) {
        DefaultShader.Config config = new DefaultShader.Config();
        config.defaultCullFace = GL20.GL_BACK;
        if (MobilePerformanceProfile.useUnlitTerrain(settings)) {
            config.numDirectionalLights = 0;
            config.numPointLights = 0;
            config.numSpotLights = 0;
        } else {
            // The spot light count is left at the config's default in this branch.
            config.numDirectionalLights = 2;
            config.numPointLights = MobilePerformanceProfile.maxPointLights(settings);
        }
        return new DefaultShader(renderable, config);
    }
}
