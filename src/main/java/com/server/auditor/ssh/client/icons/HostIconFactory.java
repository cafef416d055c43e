package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.valmenex.terminal.transport.core.types.OsType;

/**
 * The icon of a host by the system it runs. The icons are placeholders: one solid circle per
 * system in its own colour; the connected icon adds a green ring.
 */
public final class HostIconFactory {

    /**
     * The system a host runs, as stored in hosts.os_model_type.
     */
    public enum OsModel {
        android(0xFF3DDC84), linux(0xFFFFB300), ubuntu(0xFFE95420), debian(0xFFA80030),
        centos(0xFF6F2DA8), fedora(0xFF294172), freebsd(0xFF8B0000), macos(0xFF9E9E9E),
        windows(0xFF0078D7);

        private final int color;

        OsModel(int color) {
            this.color = color;
        }
    }

    public static final HostIconFactory DEFAULT_HOST = new HostIconFactory(0xFF455A64);
    public static final HostIconFactory NO_HOST = new HostIconFactory(0xFFCFD8DC);

    private final int color;

    private HostIconFactory(int color) {
        this.color = color;
    }

    public static HostIconFactory forOsModelType(OsModel osModel) {
        return osModel == null ? DEFAULT_HOST : new HostIconFactory(osModel.color);
    }

    /**
     * The model of a detected system: each family shows as its nearest model; null when unknown.
     */
    public static OsModel fromOsType(OsType osType) {
        switch (osType) {
            case Unknown:
                return null;
            case Ubuntu:
                return OsModel.ubuntu;
            case Debian:
            case Raspbian:
                return OsModel.debian;
            case CentOS:
            case RedHat:
                return OsModel.centos;
            case Fedora:
                return OsModel.fedora;
            case FreeBSD:
            case OpenBSD:
            case NetBSD:
                return OsModel.freebsd;
            case MacOS:
                return OsModel.macos;
            case Windows:
                return OsModel.windows;
            default:
                return OsModel.linux;
        }
    }

    public Drawable getIcon(Context context) {
        return circle(context, 0);
    }

    public Drawable getConnectedIcon(Context context) {
        return circle(context, 0xFF00C853);
    }

    private Drawable circle(Context context, int ringColor) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setSize((int) (40 * density), (int) (40 * density));
        if (ringColor != 0) {
            drawable.setStroke((int) (3 * density), ringColor);
        }
        return drawable;
    }
}
