PREFIX ub: <http://swat.cse.lehigh.edu/onto/univ-bench.owl#>
DELETE { ?x a ub:Professor . }
INSERT { ?x a ub:Student . }
WHERE { ?x a ub:FullProfessor . }
