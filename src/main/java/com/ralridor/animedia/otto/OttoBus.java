package com.ralridor.animedia.otto;

import com.squareup.otto.Bus;

/**
 * The app's event bus. Events are posted and handled on the main thread, Otto's default.
 */
public class OttoBus extends Bus {
}
