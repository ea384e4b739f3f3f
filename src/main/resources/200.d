Morg:
So, the little hero has come all this way. You have my captain's fear and my crown's glow in your eyes. Turn back now, or stay and lose everything!