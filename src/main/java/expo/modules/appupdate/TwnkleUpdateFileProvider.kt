package expo.modules.appupdate

/**
 * Has no members of its own; all behaviour comes from D.b_2.
 */
class TwnkleUpdateFileProvider : D.b_2()
