Bonus stage: Rainbow Road.
Run along the sky road and collect the hearts. Do not fall!