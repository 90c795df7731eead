package ktc.dairi.user;

/** The calls this driver was sent; the server tells them apart by the member number. */
public class DriverTRS_History extends TRS_History {
}
