// Calls the host's function twice() and returns its result.
var n = twice(21);
println("twice(21) = ", n, ", twice(\"ab\") = ", twice("ab"));
return n;
