package via.rider.model

/**
 * An entry of the proposals drawer's list; the plain entry stands for "no proposals to show".
 */
open class DrawerItem
