// Stand-in for the iconify library's Iconify registry.
package systems.wg.iconify;

public final class Iconify {

    private Iconify() {
    }

    /**
     * The placeholder icons need no font, so registering a module does nothing.
     */
    public static void with(Object module) {
    }
}
