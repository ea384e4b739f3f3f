Level 5: The Crystal Mine.
The miners ran away when the turrets woke up. Use the levers to shut them down and look for the golden idol.