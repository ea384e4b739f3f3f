The hero returns home with the crown. The fields are green again, the miners go back to the mines and the king gives a great feast in your honour.
The End.
Thank you for playing!