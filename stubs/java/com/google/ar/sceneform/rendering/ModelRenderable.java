// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable (not served here): a renderable built
// from a RenderableDefinition or from a glTF/GLB file. The collision shape is the box around its vertices
// (for glTF, the POSITION accessors' min/max); a glTF file's animations are read into a FilamentAsset.
// build() returns a future that completes with the built object (or fails when the source cannot be read).
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.android.filament.gltfio.Animator;
import com.google.android.filament.gltfio.FilamentAsset;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private ModelRenderable() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private Uri sourceUri;
        private int sourceResource;
        private RenderableDefinition definition;
        private boolean filamentGltf;
        private Object registryId;

        public Builder setSource(Context context, Uri sourceUri) {
            this.context = context;
            this.sourceUri = sourceUri;
            return this;
        }

        public Builder setSource(Context context, int resourceId) {
            this.context = context;
            this.sourceResource = resourceId;
            return this;
        }

        public Builder setSource(RenderableDefinition definition) {
            this.definition = definition;
            return this;
        }

        /**
         * Kept but never read: any source without a definition is parsed as glTF, whereas in
         * Sceneform this flag picks Filament's glTF loader.
         */
        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            this.filamentGltf = isFilamentGltf;
            return this;
        }

        /**
         * Kept but never read, so nothing is cached or reused by id, unlike Sceneform, which
         * shares renderables loaded under the same registry id.
         */
        public Builder setRegistryId(Object registryId) {
            this.registryId = registryId;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            try {
                // Reads and parses on the calling thread, so the future is already complete or
                // failed when returned; Sceneform loads in the background and completes it later.
                future.complete(definition != null ? fromDefinition(definition) : fromGltf(readSource()));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        }

        private byte[] readSource() throws IOException {
            InputStream in;
            if (sourceUri != null) {
                String scheme = sourceUri.getScheme();
                // Any scheme other than file, http and https included, goes to the
                // ContentResolver, which cannot open web URLs, so such a build fails; Sceneform
                // fetches those over the network.
                if (scheme == null || "file".equals(scheme)) {
                    in = new FileInputStream(sourceUri.getPath());
                } else {
                    in = context.getContentResolver().openInputStream(sourceUri);
                }
            } else if (sourceResource != 0) {
                in = context.getResources().openRawResource(sourceResource);
            } else {
                throw new IllegalStateException("ModelRenderable has no source");
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }

    static ModelRenderable fromDefinition(RenderableDefinition definition) {
        ModelRenderable r = new ModelRenderable();
        for (RenderableDefinition.Submesh submesh : definition.getSubmeshes()) {
            r.addSubmesh(null, submesh.getMaterial());
        }
        float[] min = null;
        float[] max = null;
        for (Vertex v : definition.getVertices()) {
            Vector3 p = v.getPosition();
            float[] a = {p.x, p.y, p.z};
            if (min == null) {
                min = a.clone();
                max = a.clone();
            }
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], a[i]);
                max[i] = Math.max(max[i], a[i]);
            }
        }
        r.setCollisionShape(boundsBox(min, max));
        return r;
    }

    static Box boundsBox(float[] min, float[] max) {
        if (min == null) {
            return new Box(Vector3.zero(), Vector3.zero());
        }
        return new Box(new Vector3(max[0] - min[0], max[1] - min[1], max[2] - min[2]),
                new Vector3((min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f));
    }

    /** Reads a binary (GLB) or JSON glTF: one submesh per mesh primitive, bounds, animation durations. */
    static ModelRenderable fromGltf(byte[] data) throws Exception {
        String json;
        // Only the JSON is read; buffers and images are never loaded, so the result has names,
        // bounds and animation lengths but no geometry or textures, unlike a Sceneform glTF load.
        if (data.length >= 20 && data[0] == 'g' && data[1] == 'l' && data[2] == 'T' && data[3] == 'F') {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int chunkLength = b.getInt(12);
            json = new String(data, 20, chunkLength, StandardCharsets.UTF_8);
        } else {
            json = new String(data, StandardCharsets.UTF_8);
        }
        JSONObject gltf = new JSONObject(json.trim());
        JSONArray accessors = gltf.optJSONArray("accessors");
        JSONArray materials = gltf.optJSONArray("materials");
        JSONArray meshes = gltf.optJSONArray("meshes");
        ModelRenderable r = new ModelRenderable();
        float[] min = null;
        float[] max = null;
        for (int m = 0; meshes != null && m < meshes.length(); m++) {
            JSONObject mesh = meshes.getJSONObject(m);
            JSONArray primitives = mesh.optJSONArray("primitives");
            for (int p = 0; primitives != null && p < primitives.length(); p++) {
                JSONObject primitive = primitives.getJSONObject(p);
                String name = mesh.optString("name", null);
                int materialIndex = primitive.optInt("material", -1);
                if (materials != null && materialIndex >= 0 && materialIndex < materials.length()) {
                    name = materials.getJSONObject(materialIndex).optString("name", name);
                }
                r.addSubmesh(name, new Material(false));
                JSONObject attributes = primitive.optJSONObject("attributes");
                int position = attributes != null ? attributes.optInt("POSITION", -1) : -1;
                if (accessors != null && position >= 0) {
                    JSONObject accessor = accessors.getJSONObject(position);
                    JSONArray lo = accessor.optJSONArray("min");
                    JSONArray hi = accessor.optJSONArray("max");
                    if (lo != null && hi != null) {
                        if (min == null) {
                            min = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                            max = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                        }
                        for (int i = 0; i < 3; i++) {
                            min[i] = Math.min(min[i], (float) lo.getDouble(i));
                            max[i] = Math.max(max[i], (float) hi.getDouble(i));
                        }
                    }
                }
            }
        }
        r.setCollisionShape(boundsBox(min, max));
        List<Float> durations = new ArrayList<>();
        JSONArray animations = gltf.optJSONArray("animations");
        for (int a = 0; animations != null && a < animations.length(); a++) {
            JSONArray samplers = animations.getJSONObject(a).optJSONArray("samplers");
            float duration = 0f;
            for (int s = 0; samplers != null && s < samplers.length(); s++) {
                int input = samplers.getJSONObject(s).optInt("input", -1);
                if (accessors != null && input >= 0) {
                    JSONArray hi = accessors.getJSONObject(input).optJSONArray("max");
                    if (hi != null && hi.length() > 0) {
                        duration = Math.max(duration, (float) hi.getDouble(0));
                    }
                }
            }
            durations.add(duration);
        }
        r.setFilamentAsset(new FilamentAsset(new Animator(durations)));
        return r;
    }
}
