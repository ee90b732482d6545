package unnamed;

/** Created by the canvas beside the banner ad; it holds nothing yet. */
public final class Hud {
}
