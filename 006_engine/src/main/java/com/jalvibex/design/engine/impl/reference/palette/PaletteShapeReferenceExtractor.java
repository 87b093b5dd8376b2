/*
 * Contract for pulling model references out of one palette shape into the shared extraction
 * context.
 */
package com.jalvibex.design.engine.impl.reference.palette;

import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractor;
import com.jalvibex.editor.json.shape.Shape;

public interface PaletteShapeReferenceExtractor
{

    void extractReferences(Shape shape, ModelReferenceExtractor.Context context);

}
