package ktc.dairi.user;

/** The driver side's voice view, reading "kic_dairi_driver". */
public class DriverNotiServiceVoiceView extends NotiServiceVoiceView {
    public DriverNotiServiceVoiceView() {
        prefName = "kic_dairi_driver";
    }
}
