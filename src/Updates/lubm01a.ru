PREFIX ub: <http://swat.cse.lehigh.edu/onto/univ-bench.owl#>
DELETE { ?x a ub:Student . }
INSERT { ?x a ub:Professor . }
WHERE { ?x a ub:GraduateStudent . }
