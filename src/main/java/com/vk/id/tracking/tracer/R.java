package com.vk.id.tracking.tracer;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int tracer_mapping_uuid = 2131755296;
  }
}
