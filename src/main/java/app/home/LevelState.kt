/*
 * Connection levels; MainFragment turns VpnEngine listener strings into these by exact name.
 */
package app.home

enum class LevelState { CONNECTED, AUTH_FAILED, NOPROCESS }
