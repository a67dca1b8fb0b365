package de.cyvavel.hrdkalender;

public final class R {
  private R() {}
  public static final class color {
    public static int hintergrund = 0x7f020004;
    public static int icon_hintergrund = 0x7f020005;

    private color() {}
  }
  public static final class drawable {
    public static int bild_erfolg = 0x7f040000;
    public static int bild_glocke = 0x7f040001;
    public static int bild_leer = 0x7f040002;
    public static int ic_lautsprecher = 0x7f040009;
    public static int ic_mikrofon = 0x7f04000a;
    public static int ic_stat_glocke = 0x7f04000b;
    public static int kat_arzt = 0x7f04000c;
    public static int kat_besuch = 0x7f04000d;
    public static int kat_einkaufen = 0x7f04000e;
    public static int kat_feier = 0x7f04000f;
    public static int kat_friseur = 0x7f040010;
    public static int kat_sonstiges = 0x7f040011;
    public static int kat_therapie = 0x7f040012;
    public static int kat_zahnarzt = 0x7f040013;
    public static int tageszeit_abend = 0x7f040021;
    public static int tageszeit_mittag = 0x7f040022;
    public static int tageszeit_morgen = 0x7f040023;
    public static int tageszeit_nacht = 0x7f040024;

    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    public static int ic_launcher_vordergrund = 0x7f080002;

    private mipmap() {}
  }
  public static final class raw {
    public static int klang_erfolg = 0x7f090000;
    public static int klang_morgen = 0x7f090001;
    public static int klang_termin = 0x7f090002;

    private raw() {}
  }
  public static final class string {
    public static int app_name = 0x7f0a0003;

    private string() {}
  }
  public static final class style {
    public static int Theme_HrdKalender = 0x7f0b0009;

    private style() {}
  }
}
