Level 8: The River Bridge.
The bridge is broken, but the moving platforms still work. Time your jumps well.