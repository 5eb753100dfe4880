--TEST--
The example's PHP test: string functions
--FILE--
<?php
echo strtoupper("hello"), " ", str_repeat("ab", 2), "\n";
?>
--EXPECT--
HELLO abab
