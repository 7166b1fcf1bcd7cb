// Plain stand-in of the host's API for this mod: GeoModel.
package software.bernie.geckolib.model;

import java.util.Optional;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Names the model, texture and animation files of an animatable and gives its baked model. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked model of a {@code .geo.json}; it becomes the one {@link #getBone} looks in. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = BakedGeoModel.forResource(location);
        this.currentModel = model;
        return model;
    }

    /** A bone of the model last baked through this object; empty before the first bake. */
    public Optional<GeoBone> getBone(String name) {
        return currentModel == null ? Optional.empty() : currentModel.getBone(name);
    }

    /** How the animatable is drawn with a texture. */
    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
