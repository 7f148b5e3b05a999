package de.briritra.ardplayer.lib.impl
