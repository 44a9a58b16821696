package app.keyexchange

/** The identity request screen's handle on the stored dashboard data. */
class DashboardDataStore
