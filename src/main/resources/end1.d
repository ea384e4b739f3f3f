Morg falls to his knees.
"No... the crown... it was mine!"
His dark magic fades away and the fortress begins to shake. You take the royal crown and run for the gate.