// Stand-in for the iconify library's FontAwesomeProLightIcons: the icon names the app uses.
package systems.wg.iconify.fonts;

import systems.wg.iconify.Icon;

/**
 * These constants hold only their names. The iconify library's icon enums also give each icon its
 * font character.
 */
public enum FontAwesomeProLightIcons implements Icon {
    fa_bullseye_arrow,
    fa_calendar,
    fa_camera,
    fa_check,
    fa_chevron_left,
    fa_cogs,
    fa_desktop,
    fa_envelope,
    fa_exclamation_circle,
    fa_file_check,
    fa_fingerprint,
    fa_glasses,
    fa_id_card,
    fa_info_circle,
    fa_list,
    fa_lock,
    fa_lock_alt,
    fa_question_circle,
    fa_repeat,
    fa_search,
    fa_shield_alt,
    fa_sign_out_alt,
    fa_user,
    fa_user_cog,
    fa_user_edit,
    fa_users,
    fa_webcam
}
