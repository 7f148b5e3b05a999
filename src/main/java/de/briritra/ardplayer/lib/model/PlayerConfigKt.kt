package de.briritra.ardplayer.lib.model
