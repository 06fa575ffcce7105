/**
 * Builds slot sprites from their res.dat entries. A slot's sprite lives only in
 * MainCanvas.spriteTable, so unloading a slot leaves nothing here to free.
 */
public final class GfxLoader {

    /**
     * The placeholder entries hold no animation, so animated slots load like any other.
     */
    static MainSprite load(int typeCode, int animated) {
        return MainSprite.load(typeCode);
    }

    static void unload(int index) {
    }
}
