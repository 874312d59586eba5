// Stand-in for the iconify library's DriversCheckIcons: the icon names the app uses.
package systems.wg.iconify.fonts;

import systems.wg.iconify.Icon;

public enum DriversCheckIcons implements Icon {
    dc_qrtag
}
