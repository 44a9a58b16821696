package scandata

/**
 * Named values read from a scanned identity request (JWT header entries, encrypted fields).
 */
class ScanDataMap : HashMap<String, String>()
