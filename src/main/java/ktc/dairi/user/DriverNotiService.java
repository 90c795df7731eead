package ktc.dairi.user;

/** The driver side's ten-minute token service; the preference file follows TYPE. */
public class DriverNotiService extends NotiService {
}
