package com.locuslabs.sdk.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the LocusLabs SDK's map marker (com.locuslabs.sdk.maps.model.Marker), with its
 * Options and Icon. The stand-in map shows a marker as a line naming its position, with its icon
 * image when the icon file can be read; a clickable marker reports clicks to the map's listener.
 */
public class Marker {
    private final Map _map;
    private final Options _options;

    Marker(Map map, Options options) {
        _map = map;
        _options = options;
    }

    public void remove() {
        _map.removeMarker(this);
    }

    View createView(Context context, View.OnClickListener clickListener) {
        TextView view = new TextView(context);
        String label = String.valueOf(_options._position);
        view.setText(label);
        view.setContentDescription("marker " + label);
        Icon icon = _options._icon;
        if (icon != null && icon._url != null) {
            Drawable image = Drawable.createFromPath(icon._url);
            if (image != null) {
                if (icon._scaledSize != null)
                    image.setBounds(0, 0, icon._scaledSize._width, icon._scaledSize._height);
                else
                    image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                view.setCompoundDrawables(image, null, null, null);
            }
        }
        if (_options._clickable)
            view.setOnClickListener(clickListener);
        return view;
    }

    public static class Options {
        boolean _clickable;
        Position _position;
        Icon _icon;

        public Options() {
        }

        public Options clickable(boolean clickable) {
            _clickable = clickable;
            return this;
        }

        public Options position(Position position) {
            _position = position;
            return this;
        }

        public Options icon(Icon icon) {
            _icon = icon;
            return this;
        }
    }

    public static class Icon {
        String _url;
        Size _scaledSize;

        public Icon() {
        }

        /**
         * The image's location: a file path.
         */
        public Icon url(String url) {
            _url = url;
            return this;
        }

        public Icon scaledSize(Size size) {
            _scaledSize = size;
            return this;
        }
    }
}
